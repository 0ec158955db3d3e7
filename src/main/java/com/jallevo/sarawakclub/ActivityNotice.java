/*
 * Empty activity class with no behaviour beyond AppCompatActivity.
 */
package com.jallevo.sarawakclub;

import android.support.v7.app.AppCompatActivity;

public class ActivityNotice extends AppCompatActivity
{
}
