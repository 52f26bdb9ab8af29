/*
 * Predicate object that reports whether a list of applications has no elements.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService.Application

internal object PlatformApiFetchAndValidateAppsByOrgIsEmpty : (List<Application>) -> Boolean {
  override fun invoke(apps: List<Application>): Boolean = apps.isEmpty()
}
