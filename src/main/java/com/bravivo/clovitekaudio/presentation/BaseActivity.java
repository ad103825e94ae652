package com.bravivo.clovitekaudio.presentation;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every activity of the app.
 */
public class BaseActivity extends AppCompatActivity {
}
