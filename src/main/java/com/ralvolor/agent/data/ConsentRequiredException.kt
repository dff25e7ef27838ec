/*
 * Exception with a fixed message asking the user to allow AI data sharing first.
 */
package com.ralvolor.agent.data

class ConsentRequiredException : Exception("Allow AI data sharing before sending this request.")
