package host;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Stand-in for the launcher's mixin service bootstrap: names {@link MixinService}. */
public final class MixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "bpb-host";
    }

    @Override
    public String getServiceClassName() {
        return MixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
