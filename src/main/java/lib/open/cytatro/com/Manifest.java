/*
 * Declares an empty final class with no members.
 */
package lib.open.cytatro.com;

public final class Manifest {
}
