package com.renronix.allayfolks.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.PetStories;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The petting files load into a story for every species, whose clips leave the animal whole. */
class PetStoriesFileTest {

    @Test
    void everySpeciesHasAStoryWithClipsToPlay() {
        List<PetStories.Story> all = PetStories.all();
        assertEquals(PetStories.Kind.values().length, all.size(), "a petting file didn't load");
        for (PetStories.Story story : all) {
            assertNotNull(PetStories.story(story.kind));
            // AllayPetting picks the rare finish by its flag, and the common ones from the rest.
            assertEquals(3, story.finishes.size(), story.kind + " finishes");
            assertTrue(story.rare.get(2) && !story.rare.get(0), story.kind + ": the last finish isn't the rare one");
            List<String> clips = new ArrayList<>(story.finishes);
            clips.add(story.lineup);
            for (String name : clips) {
                PetStories.Anim anim = PetStories.anim(name);
                assertNotNull(anim, "no clip " + name);
                assertEquals(story.kind, anim.kind);
                assertTrue(anim.ticks() > 20 && !anim.parts.isEmpty(), name + " is too short or empty");
                // The root is the animal's whole-body matrix: it must keep the animal its size.
                float[] root = PetStories.Anim.at(anim.root, 0.7f, anim.fps, new float[12]);
                assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0}, root, name + " root");
            }
        }
    }
}
