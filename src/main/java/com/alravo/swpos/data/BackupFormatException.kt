/*
 * Signals a backup file that cannot be read: wrong key, damaged bytes, not gzip or not the backup
 * JSON layout.
 */
package com.alravo.swpos.data

class BackupFormatException : Exception("Not a valid SWPOS backup file.")
