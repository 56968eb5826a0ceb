package com.renteto.slitherlink.common;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric starts a new application for each test but keeps the static fields of the last
 * one: this drops those that belong to a process, so each test starts like a new process.
 */
final class TestApp {
  static BaseApplication start() throws Exception {
    clear(AppInfo.class, "initialized", false);
    clear(GameStorage.class, "instance", null);
    BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    AppInfo.init(app);
    // As the menu does on start; Robolectric's onTerminate after each test needs the engine.
    app.initialize();
    return app;
  }

  private static void clear(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
