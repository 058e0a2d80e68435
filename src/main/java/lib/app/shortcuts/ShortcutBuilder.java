package lib.app.shortcuts;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects launcher shortcuts and adds them as dynamic shortcuts. Each shortcut's id is its short
 * label, so building again updates it, and other builders' shortcuts are kept.
 */
public class ShortcutBuilder {

    private final Context context;
    private final List<ShortcutInfoCompat> shortcuts = new ArrayList<>();

    private ShortcutBuilder(Context context) {
        this.context = context;
    }

    public static ShortcutBuilder with(Context context) {
        return new ShortcutBuilder(context);
    }

    public ShortcutBuilder addShortcut(String shortLabel, String longLabel, int iconRes, Intent intent) {
        shortcuts.add(new ShortcutInfoCompat.Builder(context, shortLabel)
                .setShortLabel(shortLabel)
                .setLongLabel(longLabel)
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setIntent(intent)
                .build());
        return this;
    }

    public void build() {
        ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
    }
}
