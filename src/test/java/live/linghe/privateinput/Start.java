package live.linghe.privateinput;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Starts the program under Robolectric, its host: the application, the settings screen and the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity shows: " + AppStartTest.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
        ServiceController<LingheInputService> service = Robolectric.buildService(LingheInputService.class, new Intent()).create();
        View keyboard = service.get().onCreateInputView();
        System.out.println("keyboard shows: " + (keyboard == null ? "nothing" : AppStartTest.texts(keyboard, new ArrayList<>())));
    }
}
