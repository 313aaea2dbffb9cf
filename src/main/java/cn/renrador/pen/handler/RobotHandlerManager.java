package cn.renrador.pen.handler;

/**
 * Holds the first handler of a chain built by HandlersBuilder.
 */
public class RobotHandlerManager<T> {
    private final RobotHandler<T> firstHandler;

    private RobotHandlerManager(RobotHandler<T> firstHandler) {
        this.firstHandler = firstHandler;
    }

    public void handle(T data) {
        firstHandler.handle(data);
    }

    public static class HandlersBuilder<T> {
        private RobotHandler<T> first;
        private RobotHandler<T> last;

        /**
         * Appends the handler to the chain: it becomes the nextHandler of the one added before.
         */
        public HandlersBuilder<T> addHandler(RobotHandler<T> handler) {
            if (first == null) {
                first = handler;
            } else {
                last.nextHandler = handler;
            }
            last = handler;
            return this;
        }

        public RobotHandlerManager<T> build() {
            return new RobotHandlerManager<>(first);
        }
    }
}
