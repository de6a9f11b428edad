/*
 * End-to-end tests with the minio profile, where each tenant's data is read from an object in a
 * bucket. They check that tenants get separate databases and that file fields reach the Tenant.
 * They also check that a missing object yields an empty result and that the object stream is
 * closed after a lookup. The last test builds its own client against the same local endpoint and
 * does not go through Spring.
 */
package br.com.ralronex.multitenant.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.client.TenantMinio;
import br.com.ralronex.multitenant.domain.Tenant;

import io.minio.MinioClient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Needs the S3 stand-in of stubs/s3 running (stubs/s3/start.sh; .ci/run starts it).
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("minio")
class MinioTenantTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TenantClient tenantClient;

    @Test
    void tenantReadFromTheBucketIsServedFromItsDatabase() throws Exception {
        // A note written under one tenant shows up for that tenant only, and the other tenant's
        // list stays empty.
        mvc.perform(post("/notas").header("Host", "acme.localhost").content("nota do bucket")).andExpect(status().isOk());
        mvc.perform(get("/notas").header("Host", "acme.localhost")).andExpect(jsonPath("$[0]").value("nota do bucket"));
        mvc.perform(get("/notas").header("Host", "globex.localhost")).andExpect(content().json("[]"));
    }

    @Test
    void fileFieldsLandOnTheTenantAndAMissingObjectGivesEmpty() {
        // get() is safe here only because the bucket holds an object for this id. For a missing
        // one the Optional is empty, as the last assertion shows.
        Tenant acme = tenantClient.getTenant("acme").get();
        assertThat(acme.getNomeCliente()).isEqualTo("Acme");
        assertThat(acme.getDatabaseUrl()).isEqualTo("jdbc:h2:mem:minio-acme;DB_CLOSE_DELAY=-1");
        assertThat(acme.getUf()).isEqualTo("SP");
        assertThat(acme.getAtivo()).isTrue();
        assertThat(acme.getAttributes()).isEqualTo(Map.of("a", "1", "b", "2"));
        // Tenant defaults poolSize to 10, so 3 shows that the value in the file replaces the
        // default.
        assertThat(acme.getPoolSize()).isEqualTo(3);

        // An unknown id gives an empty Optional rather than an exception.
        assertThat(tenantClient.getTenant("nenhum")).isEmpty();
    }

    @Test
    void theObjectStreamIsClosedAfterTheLookup() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // An anonymous subclass wraps each returned stream so that close() records the call. The
        // flag is set only after the real stream has closed.
        MinioClient minioClient = new MinioClient("http://127.0.0.1:9000", "multitenant", "multitenant-segredo") {
            @Override
            @SneakyThrows
            public InputStream getObject(String bucket, String name) {
                return new FilterInputStream(super.getObject(bucket, name)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        closed.set(true);
                    }
                };
            }
        };
        // Built directly with the wrapped client, so the lookup is sure to use the recording
        // stream.
        new TenantMinio("multitenant", "multitenant-segredo", "http://127.0.0.1:9000", "notas", minioClient).getTenant("acme");
        // Passes only if getTenant closed the stream before it returned.
        assertThat(closed).isTrue();
    }
}
