/*
 * A refetch policy that always asks for a refetch to be scheduled.
 */
package flipboard.service

class DefaultRefetchPolicy : RefetchPolicy(true)
