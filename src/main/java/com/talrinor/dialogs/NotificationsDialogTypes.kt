/*
 * The two answers to the notifications dialog, stored by name string.
 */
package com.talrinor.dialogs

enum class NotificationsDialogTypes {
	ENABLED,
	DISABLED
}
