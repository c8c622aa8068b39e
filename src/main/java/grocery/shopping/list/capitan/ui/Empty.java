/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package grocery.shopping.list.capitan.ui;

public class Empty {
}
