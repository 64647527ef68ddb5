package co.classplus.app;

import android.app.Application;

public class ClassplusApplication extends Application {

    private static ClassplusApplication instance;

    public static ClassplusApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
