/*
 * Empty class with no members, holding no data and doing nothing.
 */
package qsbk.app.ye.model;

public class AttentionPersonModel {
}
