package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity (the engine is a host, not rebuilt here): a plain
 * Activity, so that the game's activity can be started without Unity.
 */
public class UnityPlayerActivity extends Activity {
}
