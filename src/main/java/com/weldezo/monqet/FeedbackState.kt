/*
 * States of a feedback submission, from idle through sending to an outcome.
 */
package com.weldezo.monqet

enum class FeedbackState { Idle, Sending, Sent, Error, RateLimited }
