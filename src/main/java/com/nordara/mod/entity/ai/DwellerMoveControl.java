/*
 * Handles the dweller's per-tick movement. On a MOVE_TO request it turns the body toward the
 * wanted position, sets speed from the stored modifier times the f_22279_ attribute, advances the
 * current path early when the node is close, and starts a jump when needed. The JUMPING state
 * keeps that speed until the dweller touches ground, and any other state sets the speed to zero.
 */
package com.nordara.mod.entity.ai;

import com.nordara.mod.entity.DwellerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.shapes.VoxelShape;

/*
 * Allows for setting of movement based on pathfinding.
 */
public class DwellerMoveControl extends MoveControl {

    private final DwellerEntity dweller;

    public DwellerMoveControl(DwellerEntity dweller) {
        super(dweller);
        this.dweller = dweller;
    }

    @Override
    public void m_8126_() {
        if (this.f_24981_ == MoveControl.Operation.MOVE_TO) {
            // Reset to WAIT straight away, so movement continues only while a new MOVE_TO arrives
            // every tick.
            this.f_24981_ = MoveControl.Operation.WAIT;

            double dx = this.f_24975_ - this.dweller.m_20185_();
            double dz = this.f_24977_ - this.dweller.m_20189_();
            double dy = this.f_24976_ - this.dweller.m_20186_();
            double distanceSq = dx * dx + dy * dy + dz * dz;

            // Advance to the next path node once within a speed-scaled reach distance,
            // so fast movement does not overshoot the node and circle around it.
            double speed = this.dweller.m_20184_().m_82553_();
            // Reach grows with current speed: up to 0.6 per tick it stays at 1.5 blocks, and at
            // 0.8 it becomes 2.0.
            double reachDistance = Math.max(1.5D, speed * 2.5D);
            if (distanceSq < reachDistance * reachDistance) {
                Path path = this.dweller.m_21573_().m_26570_();
                // m_77374_ is skipped when m_77392_ reports the path finished.
                if (path != null && !path.m_77392_()) {
                    path.m_77374_();
                }
            }

            // A squared threshold of about 0.0005 blocks: the dweller is already there, so speed
            // is zeroed and no turn or jump happens.
            if (distanceSq < 2.5000000277905201E-7) {
                this.dweller.m_21564_(0.0F);
                return;
            }

            // Angle from Mth.m_14136_(dz, dx), converted from radians to degrees, minus 90. The
            // 180-degree limit lets the body snap to it in one tick.
            float targetYaw = (float)(Mth.m_14136_(dz, dx) * 180.0D / (float) Math.PI) - 90.0F;
            this.dweller.m_146922_(this.m_24991_(this.dweller.m_146908_(), targetYaw, 180.0F));
            this.dweller.m_7910_((float)(this.f_24978_ * this.dweller.m_21133_(Attributes.f_22279_)));

            BlockPos blockpos = this.dweller.m_20183_();
            BlockState blockstate = this.dweller.m_9236_().m_8055_(blockpos);
            VoxelShape voxelshape = blockstate.m_60812_(this.dweller.m_9236_(), blockpos);
            // Jump when the target is above step height close by, or when inside a collision shape
            if (dy > this.dweller.getStepHeight() && dx * dx + dz * dz < Math.max(1.0F, this.dweller.m_20205_())
                    || !voxelshape.m_83281_() && this.dweller.m_20186_() < voxelshape.m_83297_(Direction.Axis.Y) + blockpos.m_123342_()
                    && !blockstate.m_204336_(BlockTags.f_13103_) && !blockstate.m_204336_(BlockTags.f_13039_)) {
                // Entering JUMPING keeps forward speed on the following ticks until m_20096_ is
                // true. The inside-shape case never fires for f_13103_ or f_13039_ blocks.
                this.dweller.m_21569_().m_24901_();
                this.f_24981_ = MoveControl.Operation.JUMPING;
            }
        } else if (this.f_24981_ == MoveControl.Operation.JUMPING) {
            this.dweller.m_7910_((float)(this.f_24978_ * this.dweller.m_21133_(Attributes.f_22279_)));
            if (this.dweller.m_20096_()) {
                this.f_24981_ = MoveControl.Operation.WAIT;
            }
        } else {
            this.dweller.m_21564_(0.0F);
        }
    }
}
