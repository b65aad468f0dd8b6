package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Emiter czastek.
 */
public final class ParticleEmitter {

    /**
     * Sciezki do obrazkow zawierajacych bitmapy pojedynczych czastek.
     */
    private static final String[] partPaths = {"/menus/gfx/part1.png", "/menus/gfx/part2.png"};
    private static final Vector2 zeroVelocity = new Vector2(FixedPoint.FIXED_ZERO, FixedPoint.FIXED_ZERO);
    private static final Vector2 gravity = new Vector2(FixedPoint.FIXED_ZERO, 3 << FixedPoint.FIXED_SHIFT);
    private static final int spawnDelay = (80 << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_1000;
    /**
     * Shared by all emitters and loaded by the first one constructed. After releaseImages, the
     * next constructor loads them again.
     */
    private static Image[] images;
    public boolean finished;
    private int originX;
    private int originY;
    /**
     * Each of the two spawn rounds creates count >> 1 particles, so an odd count yields one fewer.
     * For example, 7 gives 3 + 3.
     */
    private int count; // reference amount of particles to spawn
    private Vector particles;
    /**
     * Counts down by the delta passed to update. The second round spawns once, when it reaches
     * zero or below, and never again, since the check needs it above zero.
     */
    private int spawnTimer; // If timer is running, more particles will be generated
    private int spawnX = FixedPoint.FIXED_ZERO;

    /**
     * Tworzy nowy emiter czastek w podanym punkcie.
     */
    public ParticleEmitter(int x, int y, int particleNum) {
        originX = x;
        originY = y;
        count = particleNum;
        if (images == null) {
            loadImages();
        }
        particles = new Vector(particleNum);
        spawnParticles(particleNum >> 1);
        spawnTimer = spawnDelay; // wait before another round
    }

    /**
     * Creates number of particles using 'spawnX' as X location
     */
    private void spawnParticles(int num) {
        for (int i = 0; i < num; i++) {
            // Math.abs(...) % 500 stays in 0..499 because RandomUtil never returns
            // Integer.MIN_VALUE. spawnX grows by SPEED_STEP per earlier round, so the second round
            // starts faster along X.
            int randDX = spawnX + (Math.abs(RandomUtil.random.nextInt()) % 500 << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_1000;
            int randDY = (Math.abs(RandomUtil.random.nextInt()) % 500 << FixedPoint.FIXED_SHIFT << FixedPoint.FIXED_SHIFT) / FixedPoint.FIXED_1000;
            MovingBody particle = new Particle(originX, originY, FixedPoint.PARTICLE_SPEED, images[Math.abs(RandomUtil.random.nextInt()) % images.length], 3, FixedPoint.PARTICLE_SPEED + FixedPoint.SPEED_STEP + randDY);
            // Deactivate this particle
            particle.active = false;
            // Initial velocity along the X axis
            particle.velocity.setXY(FixedPoint.PARTICLE_SPEED + FixedPoint.SPEED_STEP + randDX, FixedPoint.FIXED_ZERO);
            particle.acceleration.set(gravity);
            // Rotate by a random angle between 0..360
            int randAngle = Math.abs(RandomUtil.random.nextInt()) % 360;
            MathUtil.rotate(particle.velocity, zeroVelocity, randAngle);

            particles.addElement(particle);
        }
        spawnX += FixedPoint.SPEED_STEP;
    }

    /**
     * Updates each particle
     */
    public final void update(int delta) {
        // If finished we dont have to update anything
        if (finished) {
            return;
        }
        // Grab particle amount
        int n = particles.size();
        // Checked before spawning. If every particle of the first round has expired, or the round
        // was empty (for example count 1), the emitter finishes and the second round never spawns.
        if (n == 0) {
            finished = true;
            return;
        }
        // Do we have to spawn a new ones?
        if (spawnTimer > 0) {
            spawnTimer -= delta;
            if (spawnTimer <= 0) {
                // Particles added here sit past n and are first ticked on the next update.
                spawnParticles(count >> 1);
            }
        }
        // Update vector
        for (int i = 0; i < n; i++) {
            Particle p = (Particle) particles.elementAt(i);
            p.tick(delta);
            if (p.expired) {
                // Remove and update indexing
                if (particles.removeElement(p)) {
                    // Later elements shift down one slot, so the index and bound step back to
                    // visit the element now at i.
                    i--;
                    n--;
                }
            }
        }
    }

    /**
     * Renders particles one by one
     */
    public final void render(Graphics g) {
        if (finished) {
            return;
        }
        int n = particles.size();
        for (int i = 0; i < n; i++) {
            ((Particle) particles.elementAt(i)).paint(g);
        }
    }

    /**
     * Internal method to load images required by emitter
     */
    private static void loadImages() {
        try {
            images = new Image[partPaths.length];
            for (int i = 0; i < partPaths.length; i++) {
                images[i] = Image.createImage(partPaths[i]);
            }
        } catch (IOException e) {
            // A missing image file becomes an unchecked exception, so emitter construction fails.
            throw new RuntimeException("Impossible!");
        }
    }

    /**
     * Releases particle images.
     */
    public static void releaseImages() {
        images = null;
        System.gc();
    }
}
