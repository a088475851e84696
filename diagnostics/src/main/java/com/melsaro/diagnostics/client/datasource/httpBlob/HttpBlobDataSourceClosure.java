/*
 * Declares an empty package-private class that has no members.
 */
package com.melsaro.diagnostics.client.datasource.httpBlob;

class HttpBlobDataSourceClosure
{
}
