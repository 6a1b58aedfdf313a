package pb.entities;

/** Loaded by name with the other entities; no code reads its content. */
public class RunDetailEntity {

}
