/*
 * Declares a top-level compile-time constant giving the current schema version as 5.
 */
package it.selbevan.turnioperai.model

const val CURRENT_SCHEMA_VERSION = 5
