/*
 * Static helpers for a fixed-point 2D ball game. They draw polygons and sprites by swapping world
 * x and y onto a 240 by 320 screen, either mirrored or not. They push a ball out of polygon edges,
 * corners, circles and box bounds and reflect its velocity, swap velocity along a line between two
 * bodies, and move bytes, vectors and object lists through data streams. The collision methods
 * share seven static scratch vectors, which each call overwrites, so they belong on one thread and
 * no caller may keep a scratch result across calls.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameHelper
{
  /**
   * Scratch vectors used by the collision code in place of new allocations. Bisection bounds live
   * in scratchC and scratchD; the recursive calls never reach the code that writes them, so those
   * bounds survive each recursion, while scratchA is overwritten freely.
   */
  private static final Vector2 scratchA = new Vector2();
  private static final Vector2 scratchB = new Vector2();
  private static final Vector2 scratchC = new Vector2();
  private static final Vector2 scratchD = new Vector2();
  private static final Vector2 scratchE = new Vector2();
  private static final Vector2 scratchF = new Vector2();
  private static final Vector2 scratchG = new Vector2();

  /**
   * Fills the polygon as a fan of triangles (vertex 0, i, i+1), so n vertices give n-2 triangles,
   * which covers the shape exactly when it is convex. Unmirrored, world (x, y) becomes screen (y,
   * 320 - x); mirrored, it becomes (240 - y, x). For world (100, 50) in whole units that is (50,
   * 220) unmirrored or (190, 100) mirrored.
   */
  public static final void fillPolygon( Graphics g, FeelerSet feelers, boolean mirrored ) {
    if ( mirrored ) {
      for ( int i = 1; i < feelers.vertices.length - 1; i++ ) {
        g.fillTriangle( 240 - ( feelers.vertices[0].yCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[0].xCoord >> FixedPoint.FIXED_SHIFT, 240 - ( feelers.vertices[i].yCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[i].xCoord >> FixedPoint.FIXED_SHIFT, 240 - ( feelers.vertices[i + 1].yCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[i + 1].xCoord >> FixedPoint.FIXED_SHIFT );
      }
      return;
    }
    for ( int i = 1; i < feelers.vertices.length - 1; i++ ) {
      g.fillTriangle( feelers.vertices[0].yCoord >> FixedPoint.FIXED_SHIFT, 320 - ( feelers.vertices[0].xCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[i].yCoord >> FixedPoint.FIXED_SHIFT, 320 - ( feelers.vertices[i].xCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[i + 1].yCoord >> FixedPoint.FIXED_SHIFT, 320 - ( feelers.vertices[i + 1].xCoord >> FixedPoint.FIXED_SHIFT ) );
    }
  }

  /**
   * Draws the n-1 edges between consecutive vertices, then the closing edge from the last vertex
   * back to vertex 0, using the same screen mapping as fillPolygon.
   */
  public static final void outlinePolygon( Graphics g, FeelerSet feelers, boolean mirrored ) {
    if ( mirrored ) {
      for ( int i = 0; i < feelers.vertices.length - 1; i++ ) {
        g.drawLine( 240 - ( feelers.vertices[i].yCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[i].xCoord >> FixedPoint.FIXED_SHIFT, 240 - ( feelers.vertices[i + 1].yCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[i + 1].xCoord >> FixedPoint.FIXED_SHIFT );
      }
      g.drawLine( 240 - ( feelers.vertices[feelers.vertices.length - 1].yCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[feelers.vertices.length - 1].xCoord >> FixedPoint.FIXED_SHIFT, 240 - ( feelers.vertices[0].yCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[0].xCoord >> FixedPoint.FIXED_SHIFT );
      return;
    }
    for ( int i = 0; i < feelers.vertices.length - 1; i++ ) {
      g.drawLine( feelers.vertices[i].yCoord >> FixedPoint.FIXED_SHIFT, 320 - ( feelers.vertices[i].xCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[i + 1].yCoord >> FixedPoint.FIXED_SHIFT, 320 - ( feelers.vertices[i + 1].xCoord >> FixedPoint.FIXED_SHIFT ) );
    }
    g.drawLine( feelers.vertices[feelers.vertices.length - 1].yCoord >> FixedPoint.FIXED_SHIFT, 320 - ( feelers.vertices[feelers.vertices.length - 1].xCoord >> FixedPoint.FIXED_SHIFT ), feelers.vertices[0].yCoord >> FixedPoint.FIXED_SHIFT, 320 - ( feelers.vertices[0].xCoord >> FixedPoint.FIXED_SHIFT ) );
  }

  /**
   * Treats the point as a zero-size obstacle. On contact it moves the ball out along the
   * point-to-ball direction by the overlap plus FIXED_1, because the test uses <=, and a ball left
   * exactly at radius would still count as touching on the next call. It then changes velocity
   * using surfaceNormal and returns true whichever branch runs.
   */
  public static boolean bounceOffPoint( Ball ball, Vector2 point, Vector2 surfaceNormal ) {
    int dist;
    if (( dist = MathUtil.distance( point, ball.position )) <= ball.radius ) {
      boolean movingTowards = ( Vector2.dot( ball.velocity, surfaceNormal ) >= 0 );
      int overlap = ball.radius - dist;
      scratchB.setXY( ball.position.xCoord - point.xCoord, ball.position.yCoord - point.yCoord );
      scratchB.normalizeFast();
      ball.position.addXY((scratchB.xCoord * ( overlap + FixedPoint.FIXED_1 )) >> FixedPoint.FIXED_SHIFT, (scratchB.yCoord * ( overlap + FixedPoint.FIXED_1 )) >> FixedPoint.FIXED_SHIFT );
      // With n = (1, 0): v = (-3, 4) has dot -3, so the else branch adds (6, 0), giving (3, 4)
      // with speed unchanged. v = (3, 4) has dot 3, so this branch gives (9, 4), and that result
      // is then rescaled back to length 5.
      if ( movingTowards ) {
        int speed = ball.velocity.fastLength();
        int proj = Vector2.dot( ball.velocity, surfaceNormal );
        ball.velocity.setXY( ball.velocity.xCoord + ((FixedPoint.FIXED_2 * (((proj * surfaceNormal.xCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT), ball.velocity.yCoord + ((FixedPoint.FIXED_2 * (((proj * surfaceNormal.yCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT) );
        ball.velocity.normalizeFast();
        ball.velocity.scale( speed );
      } else {
        int proj = -Vector2.dot( ball.velocity, surfaceNormal );
        ball.velocity.setXY( ball.velocity.xCoord + ((FixedPoint.FIXED_2 * (((proj * surfaceNormal.xCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT), ball.velocity.yCoord + ((FixedPoint.FIXED_2 * (((proj * surfaceNormal.yCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT) );
      }
      return true;
    }
    return false;
  }

  /**
   * Bit i of skipEdges set excludes edge i from the edge and inside tests, and also excludes both
   * corners that touch edge i. Java masks int shift counts to five bits, so only edges 0 to 31
   * have their own bits.
   */
  public static boolean collideWithPolygonMasked( Ball ball, FeelerSet feelers, int skipEdges ) {
    return resolvePolygonCollision( ball, feelers, false, skipEdges );
  }

  public static boolean collideWithPolygon( Ball ball, FeelerSet feelers ) {
    return resolvePolygonCollision( ball, feelers, false, 0 );
  }

  /**
   * Runs up to three phases and stops at the first contact. First it checks edges, pushing and
   * reflecting off the first edge touched. Next it checks corners through bounceOffPoint. Last, at
   * top level only and with the ball centre inside the polygon, it bisects along the velocity and
   * calls itself with recursed set. That inner call can't bisect again. It returns true only when
   * a push happened.
   */
  private static boolean resolvePolygonCollision( Ball ball, FeelerSet feelers, boolean recursed, int skipEdges ) {
    boolean collided = false;
    int bestDist = 0;
    int bestEdge = -1;
    int contactEdge = -1;

    // Only the first edge in index order that the ball touches is resolved in this call; any
    // others wait for later calls.
    for ( int i = 0; i < feelers.vertices.length; i++ ) {
      if (( skipEdges & (1 << i)) != 0 ) {
        continue;
      }
      scratchA.setXY( ball.position.xCoord - feelers.vertices[i].xCoord, ball.position.yCoord - feelers.vertices[i].yCoord );
      int alongEdge = Vector2.dot( scratchA, feelers.edges[i] );
      // The ball's projection onto the edge direction must fall within the edge's length; outside
      // that span the corner phase handles it instead.
      if ( alongEdge < 0 || alongEdge > feelers.edgeLengths[i] ) {
        continue;
      }
      int distFromEdge = Vector2.dot( scratchA, feelers.normals[i] );
      // distFromEdge is signed along the normal. On the positive side the ball moves out to
      // exactly radius. On the negative side push = radius - distFromEdge, so a ball 2 units
      // behind an edge with radius 5 moves 7 units and ends 5 in front of it.
      if ( distFromEdge >= FixedPoint.FIXED_ZERO ) {
        if ( distFromEdge <= ball.radius ) {
          int push = ball.radius - distFromEdge;
          ball.position.addXY( (push * feelers.normals[i].xCoord) >> FixedPoint.FIXED_SHIFT, (push * feelers.normals[i].yCoord) >> FixedPoint.FIXED_SHIFT );
          collided = true;
          contactEdge = i;
          break;
        }
      } else if ( -distFromEdge <= ball.radius ) {
        int push = ball.radius - distFromEdge;
        ball.position.addXY( (push * feelers.normals[i].xCoord) >> FixedPoint.FIXED_SHIFT, (push * feelers.normals[i].yCoord) >> FixedPoint.FIXED_SHIFT );
        collided = true;
        contactEdge = i;
        break;
      }
    }

    // Changes velocity off the contact edge's normal with the same two-branch rule as
    // bounceOffPoint.
    if ( collided ) {
      boolean movingTowards = ( Vector2.dot( ball.velocity, feelers.normals[contactEdge] ) >= 0 );
      if ( movingTowards ) {
        int speed = ball.velocity.fastLength();
        int proj = Vector2.dot( ball.velocity, feelers.normals[contactEdge] );
        ball.velocity.setXY( ball.velocity.xCoord + ((FixedPoint.FIXED_2 * (((proj * feelers.normals[contactEdge].xCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT), ball.velocity.yCoord + ((FixedPoint.FIXED_2 * (((proj * feelers.normals[contactEdge].yCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT) );
        ball.velocity.normalizeFast();
        ball.velocity.scale( speed );
      } else {
        int proj = -Vector2.dot( ball.velocity, feelers.normals[contactEdge] );
        ball.velocity.setXY( ball.velocity.xCoord + ((FixedPoint.FIXED_2 * (((proj * feelers.normals[contactEdge].xCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT), ball.velocity.yCoord + ((FixedPoint.FIXED_2 * (((proj * feelers.normals[contactEdge].yCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT) );
      }
      return collided;
    }

    // Corner i joins edge prev and edge i, so masking either adjacent edge skips that corner.
    for ( int i = 0; i < feelers.vertices.length; i++ ) {
      int prev = i - 1;
      if ( prev < 0 ) {
        prev = feelers.vertices.length - 1;
      }
      if (( skipEdges & (1 << i)) != 0 || ( skipEdges & (1 << prev)) != 0 ) {
        continue;
      }
      // The index expression equals prev. The corner normal is the normalized sum of the two
      // adjacent edge normals.
      Vector2.sum( feelers.normals[( i == 0 ? feelers.vertices.length : i ) - 1], feelers.normals[i], scratchA );
      scratchA.normalizeFast();
      if ( bounceOffPoint( ball, feelers.vertices[i], scratchA )) {
        collided = true;
        return collided;
      }
    }

    // The deep-penetration search runs only at top level and only when the ball centre lies inside
    // the polygon.
    if ( collided || recursed || !FeelerSet.containsPoint( ball.position, feelers )) {
      return collided;
    }

    // Finds the feature nearest the ball. For each unmasked edge it uses the normal distance when
    // the projection falls within the edge span, and otherwise the distance to vertex i, keeping
    // the smallest as bestEdge.
    for ( int i = 0; i < feelers.vertices.length; i++ ) {
      if (( skipEdges & (1 << i)) != 0 ) {
        continue;
      }
      scratchA.setXY( ball.position.xCoord - feelers.vertices[i].xCoord, ball.position.yCoord - feelers.vertices[i].yCoord );
      int dist = Math.abs( Vector2.dot( scratchA, feelers.normals[i] ));
      scratchA.setXY( ball.position.xCoord - feelers.vertices[i].xCoord, ball.position.yCoord - feelers.vertices[i].yCoord );
      int alongEdge = Vector2.dot( scratchA, feelers.edges[i] );
      if ( alongEdge >= 0 && alongEdge <= feelers.edgeLengths[i] && ( bestEdge == -1 || dist < bestDist )) {
        bestDist = dist;
        bestEdge = i;
      } else {
        int cornerDist = MathUtil.distance( ball.position, feelers.vertices[i] );
        if ( bestEdge == -1 || cornerDist < bestDist ) {
          bestDist = cornerDist;
          bestEdge = i;
        }
      }
    }

    // Builds the outer bisection bound: a point pushDistance away along the velocity direction,
    // flipped when velocity points against the nearest edge's normal. The current position is the
    // inner bound.
    boolean velTowards = ( Vector2.dot( ball.velocity, feelers.normals[bestEdge] ) >= 0 );
    scratchE.set( ball.velocity );
    scratchE.normalizeFast();
    scratchE.scale(( velTowards ? 1 : -1 ) * feelers.pushDistance );
    scratchE.add( ball.position );
    scratchC.set( scratchE );
    scratchD.set( ball.position );
    // The iteration count is the bound distance in whole units, and the do-while runs at least
    // once even when that is 0. If no midpoint resolves, the ball stays at the last midpoint and
    // the method returns false.
    int steps = MathUtil.distance( scratchC, scratchD ) >> FixedPoint.FIXED_SHIFT;
    // Bisect between the point outside and the point inside the polygon until a collision resolves
    do {
      ball.position.setXY(( scratchC.xCoord + scratchD.xCoord ) >> 1, ( scratchC.yCoord + scratchD.yCoord ) >> 1 );
      if ( collided = resolvePolygonCollision( ball, feelers, true, skipEdges )) {
        return collided;
      }
      // The midpoint replaces whichever bound lies on the same side of the polygon boundary, so
      // the interval keeps one point inside and one outside.
      if ( FeelerSet.containsPoint( ball.position, feelers )) {
        scratchD.xCoord = ball.position.xCoord;
        scratchD.yCoord = ball.position.yCoord;
      } else {
        scratchC.xCoord = ball.position.xCoord;
        scratchC.yCoord = ball.position.yCoord;
      }
    } while ( --steps > 0 );
    return collided;
  }

  public static boolean collideWithCircle( Ball ball, Vector2 center, int radius ) {
    return resolveCircleCollision( ball, center, radius, false );
  }

  /**
   * Same contact and reflection scheme as the polygon code, with the normal running from the
   * circle centre to the ball.
   */
  private static boolean resolveCircleCollision( Ball ball, Vector2 center, int radius, boolean recursed ) {
    boolean collided = false;
    int combinedRadius = radius + ball.radius;
    int dist;
    // Contact when the centre distance is at most the summed radii. movingTowards is false only
    // when the velocity points against the centre-to-ball vector.
    if (( dist = MathUtil.distance( center, ball.position )) <= combinedRadius ) {
      boolean movingTowards = true;
      Vector2.difference( ball.position, center, scratchA );
      if ( Vector2.dot( scratchA, ball.velocity ) < 0 ) {
        movingTowards = false;
      }
      // The ball centre lies inside the circle itself. At top level this bisects toward a point 2
      // * radius + ball.radius away along the unit velocity; an inner call returns false here so
      // bisection never nests.
      if ( dist < radius ) {
        if ( recursed ) {
          return false;
        }
        Vector2.divideInto( ball.velocity, ball.velocity.fastLength(), scratchA );
        scratchA.scale(( movingTowards ? 1 : -1 ) * (( radius << 1 ) + ball.radius ));
        Vector2.sum( ball.position, scratchA, scratchC );
        scratchD.set( ball.position );
        int steps = MathUtil.distance( scratchC, scratchD ) >> FixedPoint.FIXED_SHIFT;
        // Bisect between the point outside and the point inside the circle until a collision resolves
        do {
          ball.position.setXY(( scratchC.xCoord + scratchD.xCoord ) >> 1, ( scratchC.yCoord + scratchD.yCoord ) >> 1 );
          if ( collided = resolveCircleCollision( ball, center, radius, true )) {
            return collided;
          }
          // The midpoint becomes the inner bound while it stays within radius of the centre, and
          // the outer bound otherwise.
          if ( MathUtil.distance( center, ball.position ) < radius ) {
            scratchD.xCoord = ball.position.xCoord;
            scratchD.yCoord = ball.position.yCoord;
          } else {
            scratchC.xCoord = ball.position.xCoord;
            scratchC.yCoord = ball.position.yCoord;
          }
        } while ( --steps > 0 );
        return collided;
      }
      // Moves the ball out until it just touches: with radius 10, ball radius 4 and distance 12,
      // the ball moves 2 units and ends 14 from the centre.
      Vector2.difference( ball.position, center, scratchA );
      scratchA.normalizeFast();
      scratchA.scale( combinedRadius - dist );
      ball.position.add( scratchA );
      // The normal is taken again from the moved position before the velocity changes.
      scratchA.setXY( ball.position.xCoord - center.xCoord, ball.position.yCoord - center.yCoord );
      scratchA.normalizeFast();
      if ( movingTowards ) {
        int speed = ball.velocity.fastLength();
        int proj = Vector2.dot( ball.velocity, scratchA );
        ball.velocity.addXY(((FixedPoint.FIXED_2 * (((proj * scratchA.xCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT), ((FixedPoint.FIXED_2 * (((proj * scratchA.yCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT) );
        ball.velocity.normalizeFast();
        ball.velocity.scale( speed );
      } else {
        int proj = -Vector2.dot( ball.velocity, scratchA );
        ball.velocity.addXY(((FixedPoint.FIXED_2 * (((proj * scratchA.xCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT), ((FixedPoint.FIXED_2 * (((proj * scratchA.yCoord) >> FixedPoint.FIXED_SHIFT) )) >> FixedPoint.FIXED_SHIFT) );
      }
      collided = true;
    }
    return collided;
  }

  /**
   * Checks left, right, top and bottom in that order and fixes only the first side crossed, so a
   * body past two sides needs a second call for the other one. The body is placed FIXED_1 inside
   * the bound and that axis of its velocity is negated, e.g. crossing left puts x at left + radius
   * + FIXED_1.
   */
  public static boolean bounceInBounds( MovingBody mover, int left, int right, int top, int bottom ) {
    if ( mover.position.xCoord - mover.radius <= left ) {
      mover.position.xCoord = left + mover.radius + FixedPoint.FIXED_1;
      mover.velocity.xCoord = -mover.velocity.xCoord;
      return true;
    }
    if ( mover.position.xCoord + mover.radius >= right ) {
      mover.position.xCoord = right - mover.radius - FixedPoint.FIXED_1;
      mover.velocity.xCoord = -mover.velocity.xCoord;
      return true;
    }
    if ( mover.position.yCoord - mover.radius <= top ) {
      mover.position.yCoord = top + mover.radius + FixedPoint.FIXED_1;
      mover.velocity.yCoord = -mover.velocity.yCoord;
      return true;
    }
    if ( mover.position.yCoord + mover.radius >= bottom ) {
      mover.position.yCoord = bottom - mover.radius - FixedPoint.FIXED_1;
      mover.velocity.yCoord = -mover.velocity.yCoord;
      return true;
    }
    return false;
  }

  // Elastic collision of two trails along the line between their anchors.
  // Each trail's velocity is its anchor minus its tip, divided by stepScale.
  public static boolean separateRigidBodies( AimTrail trailA, AimTrail trailB, int stepScale ) {
    Vector2.difference( trailA.anchor, trailB.anchor, scratchF );
    int hitDist = trailA.radius + trailB.radius;
    // The test uses the fast approximate length, so contact near the summed radii is approximate
    // too.
    if ( scratchF.approxLength() > hitDist ) { return false; }
    
    scratchG.set( scratchF );
    // scratchG is the unit normal pointing from B's anchor toward A's.
    scratchG.normalizeFast();
    
    Vector2 vectorA = new Vector2();
    Vector2.difference( trailA.anchor, trailA.tip, vectorA );
    // The velocity is anchor minus tip divided by stepScale, so a tip lagging two steps behind
    // with stepScale 2 gives one step's motion.
    vectorA.divide( stepScale );
    Vector2 vectorB = new Vector2();
    Vector2.difference( trailB.anchor, trailB.tip, vectorB );
    vectorB.divide( stepScale );
    
    // Calculate pre-collision velocities along the collision normal
    int normalVelocityA = Vector2.dot( vectorA, scratchG );
    int normalVelocityB = Vector2.dot( vectorB, scratchG );
    // Calculate their total masses
    int totalMass = trailA.mass + trailB.mass;
    // Calculate resultant velocity for objectA
    int newNormalVelocityA = ( ( trailA.mass - trailB.mass ) * normalVelocityA ) >> FixedPoint.FIXED_SHIFT;
    int transferToA = (((FixedPoint.FIXED_2 * trailB.mass ) >> FixedPoint.FIXED_SHIFT ) * normalVelocityB ) >> FixedPoint.FIXED_SHIFT;
    newNormalVelocityA = (( newNormalVelocityA + transferToA) << FixedPoint.FIXED_SHIFT ) / totalMass;
    // Calculate resultant velocity for objectB
    int newNormalVelocityB = ( ( trailB.mass - trailA.mass ) * normalVelocityB ) >> FixedPoint.FIXED_SHIFT;
    int transferToB = (((FixedPoint.FIXED_2 * trailA.mass ) >> FixedPoint.FIXED_SHIFT ) * normalVelocityA ) >> FixedPoint.FIXED_SHIFT;
    newNormalVelocityB = (( newNormalVelocityB + transferToB) << FixedPoint.FIXED_SHIFT ) / totalMass;
    // Calculate the change of velocity along the normal
    normalVelocityA = newNormalVelocityA - normalVelocityA;
    normalVelocityB = newNormalVelocityB - normalVelocityB;
    Vector2 impulseA = new Vector2();
    Vector2 impulseB = new Vector2();
    Vector2 scaleVectorA = new Vector2();
    
    // B's normal delta goes into a copy first, because scratchG is scaled in place for A next.
    scaleVectorA.set( scratchG );
    scaleVectorA.scale( normalVelocityB );
    scratchG.scale( normalVelocityA );
    impulseA.set( vectorA );
    impulseA.add( scratchG );
    impulseB.set( vectorB );
    impulseB.add( scaleVectorA );   
    
    // Positions are separated after the normal was taken, so the bounce direction comes from the
    // pre-separation anchors.
    MathUtil.pushApart( trailA.anchor, trailB.anchor, hitDist + FixedPoint.FIXED_2, FixedPoint.HALF );
    // The tip goes to the anchor before the anchor advances by impulse times stepScale, so the
    // next anchor minus tip divided by stepScale gives back exactly the new velocity.
    trailA.tip.set( trailA.anchor );
    impulseA.scale( stepScale );
    trailA.anchor.add( impulseA );
    trailB.tip.set( trailB.anchor );
    impulseB.scale( stepScale );
    trailB.anchor.add( impulseB );
    
    return true;
  }

  // Elastic collision of two moving bodies along the line between their positions.
  public static boolean bounceMovingBodies( MovingBody bodyA, MovingBody bodyB ) {
    // The normal is taken before pushApart moves the bodies, so it reflects the overlapping
    // positions.
    Vector2.difference( bodyA.position, bodyB.position, scratchF );
    int hitDist = bodyA.radius + bodyB.radius;
    if ( scratchF.approxLength() > hitDist ) {
      return false;
    }
    
    MathUtil.pushApart( bodyA.position, bodyB.position, hitDist + FixedPoint.FIXED_2, FixedPoint.HALF );
    
    scratchG.set( scratchF );
    scratchG.normalizeFast();
    
    // Calculate pre-collision velocities along the collision normal
    int normalVelocityA = Vector2.dot( bodyA.velocity, scratchG );
    int normalVelocityB = Vector2.dot( bodyB.velocity, scratchG );
    // Calculate their total size
    int totalSize = bodyA.size + bodyB.size;
    // Calculate resultant velocity for objectA
    int newNormalVelocityA = ( ( bodyA.size - bodyB.size ) * normalVelocityA ) >> FixedPoint.FIXED_SHIFT;
    int transferToA = (((FixedPoint.FIXED_2 * bodyB.size ) >> FixedPoint.FIXED_SHIFT ) * normalVelocityB ) >> FixedPoint.FIXED_SHIFT;
    newNormalVelocityA = (( newNormalVelocityA + transferToA) << FixedPoint.FIXED_SHIFT ) / totalSize;
    // Calculate resultant velocity for objectB
    int newNormalVelocityB = ( ( bodyB.size - bodyA.size ) * normalVelocityB ) >> FixedPoint.FIXED_SHIFT;
    int transferToB = (((FixedPoint.FIXED_2 * bodyA.size ) >> FixedPoint.FIXED_SHIFT ) * normalVelocityA ) >> FixedPoint.FIXED_SHIFT;
    newNormalVelocityB = (( newNormalVelocityB + transferToB) << FixedPoint.FIXED_SHIFT ) / totalSize;
    // Apply the change of velocity along the normal
    normalVelocityA = newNormalVelocityA - normalVelocityA;
    // Only the velocity along the normal changes; the tangential part of each velocity is left as
    // it was.
    bodyA.velocity.addXY(( normalVelocityA * scratchG.xCoord ) >> FixedPoint.FIXED_SHIFT, ( normalVelocityA * scratchG.yCoord ) >> FixedPoint.FIXED_SHIFT );
    normalVelocityB = newNormalVelocityB - normalVelocityB;
    bodyB.velocity.addXY(( normalVelocityB * scratchG.xCoord ) >> FixedPoint.FIXED_SHIFT, ( normalVelocityB * scratchG.yCoord ) >> FixedPoint.FIXED_SHIFT );
    return true;
  }

  /**
   * Maps the world position to a screen corner as fillPolygon does, but on a screen of the given
   * size. The frame's width or height is subtracted on the axis that is flipped. The transform
   * code passed along differs between the two modes.
   */
  public static void drawSprite( Graphics g, int screenWidth, int screenHeight, SpriteSheet sheet, int xPos, int yPos, int frame ) {
    int x, y, mirror;
    if ( GameplayScreen2.mirrored ) {
      x = screenWidth - ( yPos >> FixedPoint.FIXED_SHIFT ) - sheet.frameWidth;
      y = xPos >> FixedPoint.FIXED_SHIFT;
      mirror = 3;
    } else {
      x = yPos >> FixedPoint.FIXED_SHIFT;
      y = screenHeight - ( xPos >> FixedPoint.FIXED_SHIFT ) - sheet.frameHeight;
      mirror = 0;
    }
    sheet.drawFrameTransformed( g, x, y, frame, mirror );
  }

  /**
   * The same as drawSprite with the screen size fixed at 240 by 320.
   */
  public static void drawSpriteAt( Graphics g, SpriteSheet sheet, int xPos, int yPos, int frame ) {
    int x, y, mirror;
    if ( GameplayScreen2.mirrored ) {
      x = 240 - ( yPos >> FixedPoint.FIXED_SHIFT ) - sheet.frameWidth;
      y = xPos >> FixedPoint.FIXED_SHIFT;
      mirror = 3;
    } else {
      x = yPos >> FixedPoint.FIXED_SHIFT;
      y = 320 - ( xPos >> FixedPoint.FIXED_SHIFT ) - sheet.frameHeight;
      mirror = 0;
    }
    sheet.drawFrameTransformed( g, x, y, frame, mirror );
  }

  /**
   * No frame-size offset is applied here; the mapped point, angle and a mirror flag go straight to
   * the sprite's own drawFrame.
   */
  public static void drawAnimatedSprite( Graphics g, RotatingSprite sprite, int xPos, int yPos, short angle, int frame, boolean outline ) {
    int x, y, mirror;
    if ( GameplayScreen2.mirrored ) {
      x = 240 - ( yPos >> FixedPoint.FIXED_SHIFT );
      y = xPos >> FixedPoint.FIXED_SHIFT;
      mirror = 1;
    } else {
      x = yPos >> FixedPoint.FIXED_SHIFT;
      y = 320 - ( xPos >> FixedPoint.FIXED_SHIFT );
      mirror = 0;
    }
    sprite.drawFrame( g, x, y, angle, (byte)mirror, frame, outline );
  }

  /**
   * Length-prefixed format with the count in one byte, matching readByteArray. A null array writes
   * a count of 0, so on reading it looks the same as an empty one.
   */
  public static void writeByteArray( DataOutputStream out, byte[] arr ) throws IOException {
    if ( arr == null ) {
      out.writeByte( 0 );
      return;
    }
    byte len = (byte)arr.length;
    out.writeByte( len );
    out.write( arr );
  }

  /**
   * Fills the caller's array in place and never resizes it. The array must hold at least the
   * stored count, and entries past the count are left as they were.
   */
  public static void readByteArray( DataInputStream in, byte[] arr ) throws IOException {
    byte len = in.readByte();
    for ( byte i = 0; i < len; i++ ) {
      arr[i] = in.readByte();
    }
  }

  public static boolean containsByte( byte[] arr, byte val ) {
    if ( arr == null ) {
      return false;
    }
    for ( int i = 0; i < arr.length; i++ ) {
      if ( arr[i] == val ) {
        return true;
      }
    }
    return false;
  }

  public static void writeVector2( DataOutputStream out, Vector2 vec ) throws IOException {
    out.writeInt( vec.xCoord );
    out.writeInt( vec.yCoord );
  }

  public static void readVector2( DataInputStream in, Vector2 vec ) throws IOException {
    vec.xCoord = in.readInt();
    vec.yCoord = in.readInt();
  }

  /**
   * Writes the element count as one byte, then each element's own state in list order; every
   * element must implement Streamable.
   */
  public static void writeSaveables( DataOutputStream out, Vector list ) throws IOException {
    byte len = (byte)list.size();
    out.writeByte( len );
    for ( int i = 0; i < len; i++ ) {
      ((Streamable)list.elementAt( i )).writeState( out );
    }
  }

  /**
   * Creates no objects: it restores state into the elements already in the list, by position. The
   * list must already hold at least the stored count of elements, in the same order and of the
   * same types as when written.
   */
  public static void readSaveables( DataInputStream in, Vector list ) throws IOException {
    byte len = in.readByte();
    for ( int i = 0; i < len; i++ ) {
      ((Streamable)list.elementAt( i )).readState( in );
    }
  }

  /**
   * params holds one to three space-separated fields: frame delay, then pool size (default 3),
   * then a loop flag. "5 4 1" gives delay 5, pool 4, looping on; "5" gives delay 5, pool 3,
   * looping off. Any third field other than "0" turns looping on, and a field that isn't a number
   * makes Short.parseShort throw.
   */
  public static Object createAnimation( short poolId, String name, String sheetName, String params, boolean shared ) {
    short poolSize = 3;
    short frameDelay = 0;
    boolean looping = false;
    int spaceIdx = params.indexOf(" ");
    if ( spaceIdx == -1 ) {
      frameDelay = Short.parseShort( params );
    } else {
      int secondSpaceIdx = params.indexOf( " ", spaceIdx + 1 );
      if ( secondSpaceIdx == -1 ) {
        frameDelay = Short.parseShort( params.substring( 0, spaceIdx ));
        poolSize = Short.parseShort( params.substring( spaceIdx + 1 ));
      } else {
        frameDelay = Short.parseShort( params.substring( 0, spaceIdx ));
        poolSize = Short.parseShort( params.substring( spaceIdx + 1, secondSpaceIdx ));
        looping = !params.substring( secondSpaceIdx + 1 ).equals("0");
      }
    }
    return new SpriteAnimation( name, sheetName, poolId, frameDelay, poolSize, looping, shared );
  }

  /**
   * Does nothing for a null id or when music is switched off. The volume is applied after play,
   * taken from the current settings.
   */
  public static void playMusic( Integer musicId ) {
    if ( musicId == null || !BreakQuestMIDlet.musicOn ) { return; }
    MusicPlayer.play( musicId );
    MusicPlayer.setVolume( SettingsMenu.settings.getVolumeLevel() );
  }

  // Counts the set bits of the low and the high 32-bit halves separately and adds the counts
  public static byte countSetBits( long v ) {
    // The high half uses an arithmetic shift; the masks in the later steps keep only the counted
    // bits. For v = 0xFF00000001 the high half counts 8 and the low half 1, giving 9. The total is
    // at most 64, so it fits the byte result.
    long high = v >> 32;
    long low = v;
    low = low - (( low >> 1 ) & 0x55555555L );
    low = ( low & 0x33333333L ) + (( low >> 2 ) & 0x33333333L );
    low = ( low + ( low >> 4 )) & 0x0F0F0F0FL;
    low = low + ( low >> 8 );
    low = ( low + ( low >> 16 )) & 0x3F;
    high = high - (( high >> 1 ) & 0x55555555L );
    high = ( high & 0x33333333L ) + (( high >> 2 ) & 0x33333333L );
    high = ( high + ( high >> 4 )) & 0x0F0F0F0FL;
    high = high + ( high >> 8 );
    high = ( high + ( high >> 16 )) & 0x3F;
    int count = (int)( low + high );
    return (byte)count;
  }

  public static void fillIntArray( int[] arr, int val ) {
    if ( arr == null ) { return; }
    for ( int i = 0; i < arr.length; i++ ) {
      arr[i] = val;
    }
  }

  /**
   * Tiles the same block of size by size pixels, from offset 0 of rgbData with alpha blending,
   * over a grid 6 blocks wide and 8 high. rgbData must hold at least size * size values; a size of
   * 40 covers 240 by 320.
   */
  public static void drawTileGrid( Graphics g, int[] rgbData ) {
    if ( rgbData == null ) { return; }
    int size = BreakQuestMIDlet.FADE_RGB_SQUARE_SIZE;
    for ( int i = 0; i < 6; i++ ) {
      for ( int j = 0; j < 8; j++ ) {
        drawPixelBlock( rgbData, g, i * size, j * size, size, size );
      }
    }
  }

  private static void drawPixelBlock( int[] rgbData, Graphics g, int x, int y, int width, int height ) {
    g.drawRGB( rgbData, 0, width, x, y, width, height, true );
  }
}
