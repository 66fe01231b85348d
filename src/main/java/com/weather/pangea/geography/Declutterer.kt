package com.weather.pangea.geography

/**
 * Hides features that would overlap others on screen.
 */
interface Declutterer
