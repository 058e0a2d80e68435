package app.feedback;

import android.view.View;

/**
 * Provedor de visualizacao
 */
public interface ViewProvider {

    /**
     * Supplies the Android View that this provider exposes to callers.
     */
    View getView();

}
