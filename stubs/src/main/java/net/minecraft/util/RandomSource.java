// Stand-in for net.minecraft.util.RandomSource (Minecraft 1.20.1), written for this project's stand-in host.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    boolean m_188499_();

    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    /** nextLong. */
    long m_188505_();

    /** create: a new source, seeded. */
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public boolean m_188499_() {
                return random.nextBoolean();
            }

            public double m_188500_() {
                return random.nextDouble();
            }

            public float m_188501_() {
                return random.nextFloat();
            }

            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            public long m_188505_() {
                return random.nextLong();
            }
        };
    }

    /** create: a new source with a random seed. */
    static RandomSource m_216327_() {
        return m_216335_(new Random().nextLong());
    }
}
