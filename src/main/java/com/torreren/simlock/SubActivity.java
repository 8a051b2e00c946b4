/*
 * Base of the secondary screens (help, history, about): a SimLockActivity whose options menu hides
 * the entry of the screen shown.
 */
package com.torreren.simlock;

public class SubActivity extends SimLockActivity {
}
