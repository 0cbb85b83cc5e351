/**
 * Exposes only an interface to the outside world
 * and dynamically loads the implementation.
 * See MathCatFactory.
 */
module mathcat4j.api {
    requires static lombok;
    requires static org.jspecify;
    exports onl.mdw.mathcat4j.api;
    // Lets ServiceLoader find MathCatFactory implementations from inside this module.
    uses onl.mdw.mathcat4j.api.MathCatFactory;
}
