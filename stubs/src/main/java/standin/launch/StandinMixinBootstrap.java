// Stand-in Mixin service bootstrap of the stand-in host (not the real Fabric Loader).
package standin.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StandIn"; }
    @Override public String getServiceClassName() { return "standin.launch.StandinMixinService"; }
    @Override public void bootstrap() { }
}
