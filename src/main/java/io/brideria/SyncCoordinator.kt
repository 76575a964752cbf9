package io.brideria

/**
 * Going by the QPS suffix, this is a rate per second.
 */
private const val LIVE_STROKE_BUDGET_QPS = 8
private const val LIVE_STROKE_SINGLE_SHOT_MAX_MS = 1500L
