/*
 * Declares an empty abstract class with no members.
 */
package com.alvator.http.server

abstract class ServiceServlet
