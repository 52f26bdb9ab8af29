/*
 * Predicate object that is true when the given application list is empty.
 */
package com.galbevio.zap

import com.galbevio.nest.ApplicationService.Application

internal object PlatformApiGetAppOrgsIsEmpty : (List<Application>) -> Boolean {
  override fun invoke(apps: List<Application>): Boolean = apps.isEmpty()
}
