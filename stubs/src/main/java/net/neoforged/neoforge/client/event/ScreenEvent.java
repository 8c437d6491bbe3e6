// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre {
        }
    }
    public static class MouseButtonReleased {
        public static class Pre {
        }
    }
    public static class MouseDragged {
        public static class Pre {
        }
    }
    public static class Opening {
    }
    public static class Render {
        public static class Pre {
        }
    }
}
