/*
 * Boots the app under Robolectric the way a device launcher would, then writes PNG pictures of its
 * first two screens. The test gets the launch intent from the package manager and drives
 * TelaInicialActivity through its lifecycle with an ActivityController. A fragment lifecycle
 * callback is hooked in after create, so the splash can be drawn the moment its view exists,
 * before the next screen replaces it. After the main looper is drained, the test checks the portal
 * screen and its two buttons and draws the window again. save renders any laid-out view into a
 * bitmap, writes it under target and prints the absolute path.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Tela.CarregaPortalFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SplashFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;

/**
 * Starts the app as its host does: the Application, then the launcher activity with the launcher
 * intent. Saves a picture of the splash and of the company-alias screen and prints their paths.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest extends AppTest {

    @Test
    public void launcherShowsSplashThenPortalScreen() throws Exception {
        Context context = App.getInstance();
        // The launcher entry is read from the manifest through the package manager, so the
        // assertion below fails if the launcher category points at another activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(TelaInicialActivity.class.getName(), launcher.getComponent().getClassName());

        // Passing the launcher intent makes getIntent() inside the activity match a real cold
        // start. get() returns the instance before any lifecycle call, so the callback below can
        // capture it.
        ActivityController<TelaInicialActivity> controller = Robolectric.buildActivity(TelaInicialActivity.class, launcher);
        TelaInicialActivity activity = controller.get();
        // The splash is shown in onCreate, and the next screen replaces it as soon as it starts:
        // its picture is taken when its view is created.
        final boolean[] splashShown = {false};
        // create() must run first so the activity and its fragment manager exist. The splash added
        // during onCreate gets its view later in the lifecycle, which the assertion on splashShown
        // confirms.
        controller.create();
        // The false argument limits the callback to this manager's fragments, not to fragments
        // nested inside them.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof SplashFragment) {
                    View decor = activity.getWindow().getDecorView();
                    // The window is measured and laid out by hand because it may have no size
                    // before visible(). 360dp by 640dp at xhdpi (2 px per dp) gives 720 by 1280
                    // pixels. Without this, getWidth() could be 0, and createBitmap rejects a zero
                    // size.
                    decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                    decor.layout(0, 0, 720, 1280);
                    save(decor, "splash.png");
                    splashShown[0] = true;
                }
            }
        }, false);
        // postCreate, resume and visible attach the window so it can be drawn. The splash callback
        // has run by the time this chain returns.
        controller.start().postCreate(null).resume().visible();
        assertTrue(splashShown[0]);
        // Runs the main-thread work posted so far, which lets the switch from the splash to the
        // portal screen take place before the lookups below.
        ShadowLooper.idleMainLooper();
        assertNotNull(fragment(activity, CarregaPortalFragment.class));
        assertTrue(activity.findViewById(R.id.btIniciar).isShown());
        assertTrue(activity.findViewById(R.id.btVerDemonstracao).isShown());
        save(activity.getWindow().getDecorView(), "portal.png");
    }

    private static void save(View view, String name) {
        // The size comes from the view's last layout, so the view must already be laid out with a
        // non-zero size. The quality value 100 is ignored for PNG, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and each run overwrites the file. An
        // IOException is rethrown as an AssertionError so the test fails without save needing a
        // checked throws clause.
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("Screen saved: " + file);
    }
}
