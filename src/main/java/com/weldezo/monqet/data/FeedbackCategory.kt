/*
 * Lists the kinds of feedback a user can pick; FeedbackRepository sends the chosen constant's name
 * as its category.
 */
package com.weldezo.monqet.data

enum class FeedbackCategory {
    Bug, Suggestion, Other
}
