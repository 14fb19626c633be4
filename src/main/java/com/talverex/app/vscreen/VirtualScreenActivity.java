package com.talverex.app.vscreen;

import androidx.appcompat.app.AppCompatActivity;

/** Control screen of the virtual screen; its content belongs to the virtual screen area. */
public final class VirtualScreenActivity extends AppCompatActivity {
}
