/*
 * Declares a member-less object whose only parent is LoggingHelper.
 */
package com.alvator.http.server

import com.alvator.arch.LoggingHelper

object TokenAuthenticator extends LoggingHelper
