package com.weather.pangea.core

/**
 * How a value between two steps is settled: the earlier step, the closer one, or the later one.
 */
enum class Round { DOWN, NEAREST, UP }
