/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package lib.open.cytatro.com.api;

public class LongYuan {
}
