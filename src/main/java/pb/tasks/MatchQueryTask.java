package pb.tasks;

/**
 * Named among the task classes CoreRequestHandler loads at start; no request in
 * this code sends it.
 */
public class MatchQueryTask {

}
