/*
 * An IOException with a fixed message, signalling that a pager number is already in use.
 */
package com.alravo.swpos.data

import java.io.IOException

class PagerNumberTakenException : IOException("The pager number has already been taken.")
