/*
 * Subclasses the support-library FileProvider without adding or overriding any behaviour.
 */
package ru.brilalin.audit

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider()
