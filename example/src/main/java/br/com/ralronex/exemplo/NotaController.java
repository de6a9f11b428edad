/*
 * REST endpoints over the current tenant's notes: save, list, count and the ids of the known
 * tenants. Reads and writes go through NotaRepository, and tenant ids come from TenantClient.
 */
package br.com.ralronex.exemplo;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class NotaController {

    private final NotaRepository notaRepository;
    private final TenantClient tenantClient;
    private final AsyncTaskExecutor applicationTaskExecutor;

    @PostMapping("/notas")
    public Nota adiciona(@RequestBody Nota nota) {
        // On a new Nota with a null id, save inserts it and returns the entity with its generated
        // id.
        return notaRepository.save(nota);
    }

    @GetMapping("/notas")
    public List<Nota> lista() {
        return notaRepository.findAll();
    }

    /**
     * Conta as notas numa tarefa do executor da aplicação, que recebe o tenant da requisição.
     */
    @GetMapping("/notas/total")
    public Long total() throws InterruptedException, ExecutionException {
        // get() blocks the request thread until the task ends, so the response still carries the
        // count. A failure inside count() arrives wrapped in an ExecutionException.
        return applicationTaskExecutor.submit(() -> notaRepository.count()).get();
    }

    @GetMapping("/tenants")
    public List<String> tenants() {
        // With the default getAllTenants this is an empty list, so an origin that does not list
        // its tenants yields [] and not an error.
        return tenantClient.getAllTenants().stream().map(Tenant::getId).collect(Collectors.toList());
    }
}
