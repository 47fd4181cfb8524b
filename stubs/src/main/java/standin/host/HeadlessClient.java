// Stand-in for the host (Minecraft + Fabric), not the real thing: the headless client. It starts the
// mod, prints the title screen, then runs the commands read from standard input, one a line, until
// end of input or "quit" (see Console).
package standin.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class HeadlessClient {
    private HeadlessClient() {}

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Console.boot();
        out.print(Console.run("frame"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) out.print(Console.run(line));
        out.print(Console.run(""));
        System.exit(0);
    }
}
