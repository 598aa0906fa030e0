// Stand-in for Unity's UnityPlayerActivity, whose engine is not part of this project.
// It is a plain Activity: the Unity player view and engine are not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
