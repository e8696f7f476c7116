/*
 * Class with no members or constructor parameters.
 */
package unnamed

class PermissionHelper
