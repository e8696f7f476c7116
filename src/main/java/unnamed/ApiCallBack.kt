/*
 * Generic abstract type with no members, parameterised by T.
 */
package unnamed

abstract class ApiCallBack<T>
