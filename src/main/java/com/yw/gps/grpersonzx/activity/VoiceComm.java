package com.yw.gps.grpersonzx.activity;

import android.app.Activity;

/** A screen that Home or Setting opens; this part of the app asks nothing more of it. */
public class VoiceComm extends Activity {
}
