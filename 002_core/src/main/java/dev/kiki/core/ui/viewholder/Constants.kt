/*
 * Background alpha, on the 0–255 drawable scale, shared by the update row holders.
 */
package dev.kiki.core.ui.viewholder

const val BACKGROUND_ALPHA_VALUE = 142
