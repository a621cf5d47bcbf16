package com.alvator.http

/** The mark of the servlets that answer HTTP status codes (WebServlet, AsyncWebServlet). */
trait ResponseCodes
