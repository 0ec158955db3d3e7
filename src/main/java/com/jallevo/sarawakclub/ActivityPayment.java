package com.jallevo.sarawakclub;

import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the account statement's pay button. Declares no members, so all behaviour comes from
 * AppCompatActivity.
 */
public class ActivityPayment extends AppCompatActivity
{
}
