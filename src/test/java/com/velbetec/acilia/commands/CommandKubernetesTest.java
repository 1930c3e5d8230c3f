package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandKubernetesTest {

    @BeforeEach
    void reset() {
        CommandRun.resetSettings();
    }

    @Test
    void profilesAreAddedListedAndRemoved(@TempDir Path directory) throws Exception {
        var kubeconfig = Files.writeString(directory.resolve("kubeconfig"), "").toString();

        assertThat(run("k8s", "profile", "list").messages).containsExactly("No Kubernetes profiles configured");
        var add = run("k8s", "profile", "add", "dev", kubeconfig);
        assertThat(add.hadError).isFalse();
        assertThat(add.messages).containsExactly("Added profile 'dev' with kubeconfig path '" + kubeconfig + "'");
        assertThat(run("k8s", "profile", "add", "dev", kubeconfig).hadError).isTrue();
        assertThat(run("k8s", "profile", "add", "missing", directory.resolve("none").toString()).hadError).isTrue();

        var list = run("k8s", "profile", "list");
        assertThat(list.hadError).isFalse();
        assertThat(list.messages).containsExactly("Kubernetes profiles:", "- dev: " + kubeconfig);

        var remove = run("k8s", "profile", "remove", "dev");
        assertThat(remove.hadError).isFalse();
        assertThat(remove.messages).containsExactly("Removed profile 'dev'");
        assertThat(run("k8s", "profile", "remove", "dev").errors).containsExactly("Failed to remove profile 'dev'. It may not exist.");
    }

}
