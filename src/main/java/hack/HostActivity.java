package hack;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands in for the host app, which is not part of this project: it calls AlexTool the way the
 * host does when it starts, then opens the hack menu.
 */
public class HostActivity extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlexTool.onCreate(this);
        AlexTool.showHackDialog(this);
    }
}
