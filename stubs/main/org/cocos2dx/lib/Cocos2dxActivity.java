// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt here): a plain
// Activity that keeps itself as the static context when created, as the engine's activity does.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the engine's activity, it sets up no GL view here and only keeps the context.
        _context = this;
    }

    public static Context getContext() {
        return _context;
    }
}
