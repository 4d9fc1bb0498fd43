package com.selmevia.insight.core.domain;

/**
 * Stand-in for the application core's marker of what can log in, which this library does
 * not hold.
 */
public interface Authenticable {
}
