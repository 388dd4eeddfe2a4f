/*
 * Stand-in for the structure toolkit's reaction (outside code, replaced here). No format here
 * reads reactions, so it only marks the type.
 */
package beldetia.struc;

public class RxnMolecule extends Molecule {
}
