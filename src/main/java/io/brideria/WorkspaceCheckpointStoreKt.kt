/*
 * Builds an Android checkpoint store, or returns null when no context is given.
 */
@file:JvmName("WorkspaceCheckpointStoreKt")

package io.brideria

import android.content.Context

fun createWorkspaceCheckpointStore(context: Context?): WorkspaceCheckpointStore? {
    if (context == null) return null
    return AndroidWorkspaceCheckpointStore(context)
}
