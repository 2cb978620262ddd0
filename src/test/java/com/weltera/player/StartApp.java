package com.weltera.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as Android would run it, against the station backend stand-in. Not a test:
 * `mvn test` leaves it out; run it with the README's start command. It prints what the screen
 * shows once the start sequence has ended and saves the window as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        System.out.println("Station backend stand-in at " + AppHarness.server().baseUrl());
        MainActivity activity = harness.launch("SONG HISTORY");
        TextView title = activity.findViewById(R.id.title);
        // Waits for playback and for the title to leave the live-stream text, with a 30 s cap.
        AppHarness.idleUntil(() -> harness.service.isPlaying() && !title.getText().toString().equals(activity.getString(R.string.live_stream)), 30_000);
        AppHarness.idle(1000);

        StringBuilder screen = new StringBuilder("\n=== What the screen shows ===\n");
        screen.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolBar)).getTitle()).append('\n');
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        screen.append("Side menu:");
        for (int i = 0; i < menu.size(); i++) {
            // The first item is set off by a space, the rest by " | ".
            screen.append(i == 0 ? " " : " | ").append(menu.getItem(i).getTitle());
        }
        ViewGroup buttons = activity.findViewById(R.id.bottom_buttons_layout);
        screen.append("\nBottom buttons:");
        for (int i = 0; i < buttons.getChildCount(); i++) {
            screen.append(i == 0 ? " " : " | ").append(buttons.getChildAt(i).getContentDescription());
        }
        screen.append("\nNow playing: ").append(title.getText()).append(" - ")
                .append(((TextView) activity.findViewById(R.id.artist_album)).getText()).append('\n');
        screen.append("Player: ").append(harness.service.isPlaying() ? "playing " : "stopped ").append(AppHarness.app().currentStreamMode).append('\n');
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Hidden fragments stay in the manager, so only the visible ones are listed.
            if (!f.isHidden()) {
                screen.append("Fragment shown: ").append(f.getTag()).append(" (").append(f.getClass().getSimpleName()).append(")\n");
            }
        }
        System.out.println(screen);
        View root = activity.getWindow().getDecorView();
        // a frame's drawing time, as ViewRootImpl sets it before each frame it draws, so that view
        // animations (the splash fade-out) are drawn as they stand now
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        // mDrawingTime lives on View.AttachInfo. Both field names are framework internals reached
        // by reflection, and a missing one throws NoSuchFieldException.
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, SystemClock.uptimeMillis());
        // The bitmap takes the decor view's size. w411dp-h891dp at xhdpi (2 px per dp) gives at
        // most 822 x 1782 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must exist or the
        // stream throws.
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
