package com.ralrerix.app.car

/**
 * One lane of the current step: its indications (routing-engine strings such as "left",
 * "straight"), whether it is valid for the manoeuvre, and whether that was guessed.
 */
data class LaneInfo(
    val indications: List<String>,
    val valid: Boolean,
    val guessed: Boolean,
)
